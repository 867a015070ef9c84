/*
 * Server-side helpers for the invoice-assistant page. They keep the assistant's parameters,
 * recognised invoices and attachments as JSON strings in the page cache under the page id, and
 * push table updates to the customcontrol_import and customcontrol_error controls. Parameters
 * stored by cacheCustomParam are read back by getCustomParam, which climbs to parent views when a
 * page has none, and getBusinessParam turns them into save parameters. Collection buttons are
 * shown by combining the enabled rim_fpzs_config scheme with permission checks. cacheInvoiceList
 * resolves and verifies invoices, merges them into the cache and reports repeats;
 * updateInvoiceGrid then splits them for display.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票助手页面服务：单据页面的发票表格（自定义控件 customcontrol_import）
 */
public class FpzsMainService {

    /**
     * Only static members are used, so instances are not needed.
     */
    private FpzsMainService() {
    }

    /**
     * 把发票（流水号 → 发票报文）推给页面的发票表格，表格 id 为 pageId + "import"
     *
     * @param editable 表格行可否编辑
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices, boolean editable) {
        CustomControl control = plugin.getControl("customcontrol_import");
        if (control == null) {
            return;
        }
        JSONArray rows = new JSONArray();
        // Only the invoice messages are sent; the serial-number keys are dropped.
        rows.addAll(invoices.values());
        JSONObject map = new JSONObject();
        map.put("operate", "updateData");
        map.put("tableId", plugin.getView().getPageId() + "import");
        map.put("editable", editable);
        map.put("data", rows);
        // The timestamp makes every payload differ, even when the data is unchanged.
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /** 页面缓存中发票助手参数的键 */
    public static final String PARAM_CACHE_KEY = "fpzs_param_cache";

    /**
     * 缓存页面的自定义参数（发票助手参数），indexPageId 为空时取本页面 id
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin) {
        // A JSON round trip turns the show parameters into a separate, editable JSONObject.
        JSONObject param = JSON.parseObject(JSON.toJSONString(plugin.getView().getFormShowParameter().getCustomParams()));
        String eventCode = param.getString("eventCode");
        // Bill data cached under the event code overrides custom parameters with the same key.
        if (StringUtils.isNotEmpty(eventCode) && CacheHelper.get("rim_event_code:" + eventCode) != null) {
            param.putAll(JSON.parseObject(CacheHelper.get("rim_event_code:" + eventCode)));
        }
        // Defaulting to this page's id lets getBusinessParam find the parameters later through
        // indexPageId.
        if (StringUtils.isEmpty(param.getString("indexPageId"))) {
            param.put("indexPageId", plugin.getView().getPageId());
        }
        cacheCustomParam(plugin, param.toJSONString());
        return param;
    }

    public static void cacheCustomParam(AbstractFormPlugin plugin, String json) {
        plugin.getPageCache().put(PARAM_CACHE_KEY, json);
    }

    public static Map<String, Object> cacheCustomParam(AbstractFormPlugin plugin, Map<String, Object> param) {
        cacheCustomParam(plugin, JSON.toJSONString(param));
        return param;
    }

    /**
     * 页面缓存的发票助手参数（可修改的副本）；页面未缓存时取打开它的页面的，都没有时为空
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        String json = new PageCache(pageId).get(PARAM_CACHE_KEY);
        if (StringUtils.isEmpty(json)) {
            // With no cached value the lookup moves up one parent view; it ends with an empty
            // object at a page without a view or a parent.
            IFormView view = SessionManager.getCurrent().getView(pageId);
            IFormView parent = view == null ? null : view.getParentView();
            return parent == null ? new JSONObject() : getCustomParam(parent.getPageId());
        }
        // Each call parses a fresh object, so edits to it reach the cache only through
        // cacheCustomParam.
        return JSON.parseObject(json);
    }

    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        return getCustomParam(plugin.getView().getPageId());
    }

    /**
     * 查看单据发票的参数：入参加上事件码（rim_event_code:code）缓存的单据信息
     */
    public static JSONObject getViewCustomParam(Map<String, Object> customParams) {
        JSONObject param = JSON.parseObject(JSON.toJSONString(customParams));
        String eventCode = param.getString("eventCode");
        // A blank event code or a cache miss leaves the result as a plain copy of the input.
        String body = StringUtils.isEmpty(eventCode) ? null : CacheHelper.get("rim_event_code:" + eventCode);
        if (body != null) {
            param.putAll(JSON.parseObject(body));
        }
        return param;
    }

    /**
     * 采集发票保存时的业务参数：采集方式、来源、组织、用户与收票用户，取首页缓存的发票助手参数
     */
    public static JSONObject getBusinessParam(String indexPageId, String collectType) {
        Map<String, Object> custom = getCustomParam(indexPageId);
        JSONObject businessParam = new JSONObject();
        businessParam.put("collect_type", collectType);
        Object resource = custom.get("resource");
        // resource falls back to sourceSys when it is absent.
        businessParam.put("resource", resource == null ? custom.get("sourceSys") : resource);
        long orgId = BigDecimalUtil.transDecimal(custom.get("orgId")).longValue();
        // An orgId of 0 or less falls back to the current organisation, e.g. "0" gives
        // RequestContext's org.
        businessParam.put("org_id", orgId > 0L ? orgId : RequestContext.get().getOrgId());
        businessParam.put("rim_user", getRimUser(custom));
        businessParam.put("billType", custom.get("billType"));
        // originalState is added only when the original_state setting is "1".
        if ("1".equals(RimConfigUtils.getConfig("original_state"))) {
            businessParam.put("originalState", "1");
        }
        return businessParam;
    }

    /**
     * 收票用户（rim_user），未传时为 0
     */
    public static Long getRimUser(Map<String, Object> customParam) {
        return BigDecimalUtil.transDecimal(customParam.get("rim_user")).longValue();
    }

    /**
     * 单据类型适用的启用采集方案（rim_fpzs_config）中 tag 字段的配置（按钮 -> 显示方式），无方案时为空
     */
    public static JSONObject getOperateConfigMap(String billType, String tag) {
        // Only enabled schemes are considered; with a bill type they must also list it in their
        // entry, and queryOne returns a single row.
        QFilter filter = new QFilter("status", "=", "1");
        if (StringUtils.isNotEmpty(billType)) {
            filter.and("rim_fpzs_config_entry.bill_number", "=", billType);
        }
        DynamicObject config = QueryServiceHelper.queryOne("rim_fpzs_config", tag, filter.toArray());
        String value = config == null ? null : config.getString(tag);
        // A blank tag gives an empty map, whose getString returns null; getPermissionResult treats
        // that as "show".
        return StringUtils.isEmpty(value) ? new JSONObject() : JSON.parseObject(value);
    }

    /**
     * 按钮是否显示：显示方式 0 隐藏，2 按权限项（当前用户在当前组织的 formId 上有 permItemId），其余显示
     */
    public static Boolean getPermissionResult(String showType, String permItemId, String formId) {
        if ("0".equals(showType)) {
            return Boolean.FALSE;
        }
        if ("2".equals(showType)) {
            RequestContext ctx = RequestContext.get();
            // checkPermission returns 1 when the user holds the permission item; any other value
            // hides the button.
            return PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), "rim", formId, permItemId) == 1;
        }
        return Boolean.TRUE;
    }

    /**
     * 页面识别出的发票（流水号 → 发票报文），无时为空
     */
    public static JSONObject getInvoiceDataCache(String pageId) {
        String json = new PageCache(pageId).get("invoiceDataCache");
        return StringUtils.isEmpty(json) ? new JSONObject() : JSON.parseObject(json);
    }

    public static void setInvoiceDataCache(String pageId, String json) {
        new PageCache(pageId).put("invoiceDataCache", json);
    }

    /**
     * 页面的附件（附件报文列表），无时为空列表
     */
    public static JSONArray getAttachDataCache(String pageId) {
        String json = new PageCache(pageId).get("attachDataCache");
        // A missing cache gives an empty array rather than null.
        return StringUtils.isEmpty(json) ? new JSONArray() : JSON.parseArray(json);
    }

    /**
     * 附件（报文列表）加入页面的附件缓存，已有的（同 id）替换
     */
    public static void cacheAttachList(String pageId, String json) {
        JSONArray cache = getAttachDataCache(pageId);
        // Each incoming attachment replaces cached entries with the same non-null id and is
        // appended; e.g. cache [A(id1)] plus [A2(id1), B(no id)] gives [A2, B].
        for (Object attach : JSON.parseArray(json)) {
            String id = ((JSONObject) attach).getString("id");
            cache.removeIf(old -> id != null && id.equals(((JSONObject) old).getString("id")));
            cache.add(attach);
        }
        setAttachDataCache(pageId, cache.toJSONString());
    }

    public static void setAttachDataCache(String pageId, String json) {
        new PageCache(pageId).put("attachDataCache", json);
    }

    public static void removeAttachDataCache(String pageId) {
        new PageCache(pageId).remove("attachDataCache");
    }

    /**
     * 不可导入的发票：校验结果 verifyResult 中有阻断级（config 0）的项
     */
    public static Boolean isFilter(JSONObject invoice) {
        JSONArray verifyResult = invoice.getJSONArray("verifyResult");
        // A missing verifyResult means the invoice can be imported.
        for (int i = 0; verifyResult != null && i < verifyResult.size(); i++) {
            if ("0".equals(verifyResult.getJSONObject(i).getString("config"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 可修改的发票：未查验成功的（识别所得）
     */
    public static Boolean canEdit(JSONObject invoice) {
        // checkStatus "1" is read-only; a missing status counts as editable.
        return !"1".equals(invoice.getString("checkStatus"));
    }

    /** 页签 -> 页签上的采集按钮（采集方案 pc_config_tag 的键） */
    private static final String[] TAB_INVOICE = {"operate_upload", "operate_scanner", "operate_qrcode", "operate_enter", "operate_san_gun",
        "operate_company_invoice", "operate_person_invoice"};
    private static final String[] TAB_OVERSEA = {"pc_oversea_file_upload", "pc_oversea_scanner", "pc_oversea_phone_upload", "pc_oversea_company",
        "pc_oversea_person"};
    private static final String[] TAB_ATTACH = {"operate_attach_upload", "operate_attach_scanner", "operate_attach_qrcode", "operate_attach_person"};

    /**
     * 页签 tab 上有权限的采集按钮填入页面的采集方式分录（发票页签 operate_entry，附件页签 operate_entry_attach），
     * 返回是否有按钮
     */
    public static Boolean showOperateFpzs(AbstractFormPlugin plugin, String billType, String tab) {
        boolean attach = "tab_attach".equals(tab);
        // Any tab other than tab_attach or tab_oversea uses the invoice buttons.
        String[] keys = attach ? TAB_ATTACH : "tab_oversea".equals(tab) ? TAB_OVERSEA : TAB_INVOICE;
        JSONObject config = getOperateConfigMap(billType, "pc_config_tag");
        Map<String, String> permMap = kd.imc.rim.common.constant.FpzsConstant.createPermMap();
        java.util.List<String> shown = new java.util.ArrayList<>(keys.length);
        for (String key : keys) {
            // A key without a permission mapping passes a null permission item, which matters only
            // for show type "2".
            if (getPermissionResult(config.getString(key), permMap.get(key), plugin.getView().getEntityId())) {
                shown.add(key);
            }
        }
        String entry = attach ? "operate_entry_attach" : "operate_entry";
        // The entry is rewritten only when at least one button is shown and the model has that
        // entry, so otherwise existing rows stay.
        if (!shown.isEmpty() && plugin.getModel().getDataEntityType().getProperties().stream().anyMatch(p -> entry.equals(p.getName()))) {
            // Old rows are cleared, then one row per button is added in array order.
            plugin.getModel().deleteEntryData(entry);
            for (String key : shown) {
                int row = plugin.getModel().createNewEntryRow(entry);
                plugin.getModel().setValue(attach ? "operate_type_attach" : "operate_type", key, row);
            }
        }
        return !shown.isEmpty();
    }

    /**
     * 发票与附件加入页面缓存：发票为 {mainId}、{unCheckId} 或完整报文，按主表查出并做合规与查重校验；
     * 返回新加入的发票（流水号 → 报文）与是否有已在页面上的发票
     */
    public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam, JSONArray invoices, JSONArray attachs) {
        java.util.List<Long> mainIds = new java.util.ArrayList<>(8);
        java.util.List<Long> uncheckIds = new java.util.ArrayList<>(8);
        JSONArray all = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // An invoice that already has a serial number is a full message and is kept as-is;
            // mainId takes priority over unCheckId, and entries with neither are dropped.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                all.add(invoice);
            } else if (invoice.get("mainId") != null) {
                mainIds.add(invoice.getLong("mainId"));
            } else if (invoice.get("unCheckId") != null) {
                uncheckIds.add(invoice.getLong("unCheckId"));
            }
        }
        if (!mainIds.isEmpty() || !uncheckIds.isEmpty()) {
            // Id-only invoices are loaded from their main and unchecked tables and verified here.
            all.addAll(kd.imc.rim.common.invoice.verify.VerifyUtil.verifyByMainIds(customParam, mainIds, uncheckIds, true));
        }
        // Sequence-number checks run on every invoice, including full messages passed in directly.
        kd.imc.rim.common.invoice.verify.VerifyService.verifySequenceNo(customParam, all);
        JSONObject cache = getInvoiceDataCache(pageId);
        cache = cache == null ? new JSONObject() : cache;
        JSONObject added = new JSONObject();
        boolean repeat = false;
        for (int i = 0; i < all.size(); i++) {
            JSONObject invoice = all.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            // repeat becomes true if any serial number was already cached, but the cached entry is
            // still replaced.
            repeat |= cache.containsKey(serialNo);
            cache.put(serialNo, invoice);
            added.put(serialNo, invoice);
        }
        // Invoices are written to the cache before attachments, which are merged by id.
        setInvoiceDataCache(pageId, cache.toJSONString());
        if (attachs != null && !attachs.isEmpty()) {
            cacheAttachList(pageId, attachs.toJSONString());
        }
        // The added map includes repeated invoices as well as new ones.
        return Pair.of(added, repeat);
    }

    /**
     * 发票推给页面的两个表格：可导入的（customcontrol_import）与不可导入的（customcontrol_error，见 isFilter）
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices) {
        JSONObject imports = new JSONObject();
        JSONObject errors = new JSONObject();
        for (Map.Entry<String, Object> entry : invoices.entrySet()) {
            JSONObject invoice = (JSONObject) entry.getValue();
            (isFilter(invoice) ? errors : imports).put(entry.getKey(), invoice);
        }
        // The import table is always pushed as editable, even when empty.
        updateInvoiceGrid(plugin, imports, true);
        CustomControl control = plugin.getControl("customcontrol_error");
        // The error table is sent only when there is at least one blocked invoice.
        if (control != null && !errors.isEmpty()) {
            JSONObject map = new JSONObject();
            map.put("operate", "updateData");
            map.put("tableId", plugin.getView().getPageId() + "error");
            // The error payload carries no editable flag.
            map.put("data", new JSONArray(new java.util.ArrayList<>(errors.values())));
            map.put("time", System.currentTimeMillis());
            control.setData(map);
        }
    }
}
