/*
 * Resolves organization data from bos_org. It finds an org by number or tax number, reads an org's
 * tax number and name, lists orgs sharing a tax number, walks up to the nearest org with a tax
 * number, and walks down to all child orgs. Org lists are maps of orgId, name and taxNo strings.
 * When nothing is found, ids come back as 0, a tax number as null, and maps or lists as empty.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // The org number is used whenever it is not blank. The tax number is tried only when the
        // number is blank, and a number that matches nothing does not fall back to the tax number.
        if (StringUtils.isNotBlank(orgNumber)) {
            filter = new QFilter("number", "=", orgNumber);
        } else if (StringUtils.isNotBlank(taxNo)) {
            filter = new QFilter("uniformsocialcreditcode", "=", taxNo);
        }
        if (filter == null) {
            return 0L;
        }
        // queryOne returns a single row, so when several orgs match, only one id comes back.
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

    /**
     * 税号下的组织（统一社会信用代码为该税号的组织）：[{orgId, name, taxNo}]
     */
    public static List<Map<String, String>> queryChildOrgList(String taxNo) {
        List<Map<String, String>> list = new ArrayList<>(4);
        // Rows are sorted by id. An unknown tax number gives an empty list.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,uniformsocialcreditcode", new QFilter("uniformsocialcreditcode", "=", taxNo).toArray(), "id")) {
            Map<String, String> map = new HashMap<>(4);
            map.put("orgId", org.getString("id"));
            map.put("name", org.getString("name"));
            map.put("taxNo", org.getString("uniformsocialcreditcode"));
            list.add(map);
        }
        return list;
    }

    /**
     * 税号下的组织 id
     */
    public static List<Long> queryChildOrgIdList(String taxNo) {
        List<Long> ids = new ArrayList<>(4);
        for (Map<String, String> org : queryChildOrgList(taxNo)) {
            // The id strings built by queryChildOrgList are parsed back to Long.
            ids.add(Long.valueOf(org.get("orgId")));
        }
        return ids;
    }

    /**
     * 组织的公司名称与税号：{name, taxNo}
     */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Map<String, String> map = new HashMap<>(2);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name,uniformsocialcreditcode", new QFilter("id", "=", orgId).toArray());
        if (org != null) {
            map.put("name", org.getString("name"));
            map.put("taxNo", org.getString("uniformsocialcreditcode"));
        }
        return map;
    }

    /**
     * 是否启用新的税务组织（组织职能 40），由参数 rim_config.new_tax_org 决定
     */
    public static boolean useNewTaxOrg() {
        // Any value other than "1" leaves the new tax org off, and so does a missing parameter.
        return "1".equals(RimConfigUtils.getConfig("new_tax_org"));
    }

    /**
     * 组织的税务组织：自身或最近的有税号的上级组织，没有时为 0
     */
    public static Long getTaxOrgId(Long orgId) {
        // Climbs at most 20 levels from the given org. A null or 0 input, a missing org, or no org
        // with a tax number within that depth all give 0. For example, a department without a tax
        // number under a company that has one returns the company's id.
        for (int i = 0; orgId != null && orgId != 0L && i < 20; i++) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent,uniformsocialcreditcode", new QFilter("id", "=", orgId).toArray());
            if (org == null) {
                break;
            }
            if (StringUtils.isNotEmpty(org.getString("uniformsocialcreditcode"))) {
                return orgId;
            }
            orgId = org.getLong("parent");
        }
        return 0L;
    }

    public static String getTaxNoByTaxOrgId(Long taxOrgId) {
        return getTaxNoByOrgId(taxOrgId);
    }

    /**
     * 组织及其下级组织：[{orgId, name, taxNo}]，税号为组织自己的统一社会信用代码
     */
    public static List<Map<String, String>> queryChildOrgList(Long orgId, Long taxOrgId) {
        // Walks the tree breadth-first. The start org comes first, then each level of children
        // ordered by id. The ids of each level become the parents for the next query, and the walk
        // ends when a level has no children.
        List<Map<String, String>> list = new ArrayList<>(4);
        List<Long> parents = new ArrayList<>(4);
        parents.add(orgId);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,uniformsocialcreditcode", new QFilter("id", "=", orgId).toArray())) {
            list.add(orgMap(org));
        }
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>(4);
            // Each tree level costs one query, using an in filter over all parents of that level.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,uniformsocialcreditcode", new QFilter("parent", "in", parents).toArray(), "id")) {
                list.add(orgMap(org));
                children.add(org.getLong("id"));
            }
            parents = children;
        }
        return list;
    }

    private static Map<String, String> orgMap(DynamicObject org) {
        Map<String, String> map = new HashMap<>(4);
        map.put("orgId", org.getString("id"));
        map.put("name", org.getString("name"));
        map.put("taxNo", org.getString("uniformsocialcreditcode"));
        return map;
    }
}
