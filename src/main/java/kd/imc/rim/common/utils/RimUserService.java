/*
 * Maps users of outside systems and mobile apps onto rim_user records keyed by open_id. getOpenid
 * finds an existing open_id or derives one. Each createRimUser overload first looks for the
 * open_id and inserts or updates a record only when none is found, so repeated calls with the same
 * open_id return the same row.
 */
package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票云用户：第三方系统的用户按 openId 记为 rim_user
 */
public class RimUserService {

    private RimUserService() {
    }

    /**
     * 第三方用户（来源 resource、第三方 id extUserId）的唯一标识：已有用户时取其 open_id，否则由租户、来源与第三方 id 摘要而来
     */
    public static String getOpenid(RequestContext context, String resource, String extUserId) {
        // The lookup matches the external id and the source. Without a match, the id is the MD5 of
        // tenant, source and external id joined together. This id is the same for the same three
        // values, and no record is created.
        DynamicObject user = QueryServiceHelper.queryOne("rim_user", "open_id",
                new QFilter("ext_user_id", "=", extUserId).and("resource", "=", resource).toArray());
        return user != null ? user.getString("open_id") : MD5.md5Hex(context.getTenantId() + resource + extUserId);
    }

    /**
     * 取或建收票云用户
     *
     * @param extUserId 第三方用户id
     * @param resource  来源系统
     * @param userType  用户类型（third 第三方）
     * @param openId    用户唯一标识
     * @param name      用户名
     * @return rim_user 的 id
     */
    public static Long createRimUser(String extUserId, String resource, String userType, String openId, String name) {
        // Only open_id is matched, so extUserId and resource do not affect reuse. An existing
        // record is returned as it is, and its name is not updated.
        DynamicObject user = QueryServiceHelper.queryOne("rim_user", "id", new QFilter("open_id", "=", openId).toArray());
        if (user != null) {
            return user.getLong("id");
        }
        DynamicObject rimUser = BusinessDataServiceHelper.newDynamicObject("rim_user");
        rimUser.set("open_id", openId);
        rimUser.set("ext_user_id", extUserId);
        rimUser.set("resource", resource);
        rimUser.set("user_type", userType);
        rimUser.set("name", name);
        rimUser.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {rimUser});
        return rimUser.getLong("id");
    }

    /**
     * 移动应用授权后的收票云用户：openId 已有用户时取该用户，否则以原用户 oldRimUser（大于 0 时）记下 openId，
     * 都没有时新建
     *
     * @param type 应用类型
     */
    public static Long createRimUser(Long oldRimUser, String type, String openId, String name) {
        DynamicObject user = QueryServiceHelper.queryOne("rim_user", "id", new QFilter("open_id", "=", openId).toArray());
        if (user != null) {
            return user.getLong("id");
        }
        // A null or non-positive old id skips the load entirely.
        DynamicObject old = oldRimUser == null || oldRimUser <= 0L ? null : BusinessDataServiceHelper.loadSingle(oldRimUser, "rim_user");
        if (old == null) {
            // With no old user, a new one is created with no external id, and type is used as both
            // resource and user type.
            return createRimUser(null, type, type, openId, name);
        }
        // The old record keeps its other fields, and only its open_id and name are replaced.
        old.set("open_id", openId);
        old.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {old});
        return old.getLong("id");
    }
}
