package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户与组织
 */
public class TenantUtils {

    private TenantUtils() {
    }

    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    /**
     * 按组织编码（优先）或税号找组织，找不到返回 0
     */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        QFilter filter = null;
        if (StringUtils.isNotBlank(orgNumber)) {
            filter = new QFilter("number", "=", orgNumber);
        } else if (StringUtils.isNotBlank(taxNo)) {
            filter = new QFilter("uniformsocialcreditcode", "=", taxNo);
        }
        if (filter == null) {
            return 0L;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 按第三方系统的组织编码找组织：即组织编码
     */
    public static Long getOrgByThirdOrgNo(String thirdOrgNo) {
        return getOrgByNumberOrTaxNo(thirdOrgNo, null);
    }

    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "uniformsocialcreditcode", new QFilter("id", "=", orgId).toArray());
        return org == null ? null : org.getString("uniformsocialcreditcode");
    }
}
