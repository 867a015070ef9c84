/*
 * Shared state and rules for the invoice collect pages. Invoice data, verify results, sequence
 * numbers and sale lists are stored as JSON strings in the page cache of a given page id. Upload
 * sequence numbers are also kept in one global cache under SEQ_CACHE, so they outlive a single
 * page. cacheInvoiceList merges newly verified and supplied invoices into the page cache by serial
 * number. updateInvoiceGrid then filters that cache by type and pushes it, ordered by upload
 * sequence, to the custom_invoice control.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票采集页面的公共规则
 */
public class InvoiceCollectPluginService {

    /** 卡片上销货清单的类型 */
    public static final Long typeofsalerlist = AttachConstant.ATTACH_LIST_CATEGORY_ID;
    /**
     * Global cache key, not scoped by page id, so every page reads and writes the same
     * serial-number-to-sequence map.
     */
    private static final String SEQ_CACHE = "collect_invoice_seq_cache";

    private InvoiceCollectPluginService() {
    }

    /**
     * 发票能否修改：未被单据使用（报销状态为空或 1 未报销）的发票才能改
     */
    public static boolean canEdit(JSONObject invoice) {
        String expenseStatus = invoice.getString("expenseStatus");
        // A blank status allows editing, as status 1 does; every other value blocks it.
        return StringUtils.isBlank(expenseStatus) || "1".equals(expenseStatus);
    }

    /**
     * 页面采集的发票（流水号 → 发票报文），无时为 null
     */
    public static JSONObject getInvoiceDataCache(String pageId) {
        String json = new PageCache(pageId).get("invoiceDataCache");
        // Unlike the verify and sequence caches, an absent value gives null here, not an empty
        // object.
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json);
    }

    public static void setInvoiceDataCache(String pageId, String json) {
        new PageCache(pageId).put("invoiceDataCache", json);
    }

    /** 按单签收页面每行的合规结果（流水号 → {invoice, expense, attach}） */
    public static JSONObject getInvoiceVerifyCache(String pageId) {
        String json = new PageCache(pageId).get("invoiceVerifyCache");
        return StringUtils.isEmpty(json) ? new JSONObject() : JSON.parseObject(json);
    }

    public static void setInvoiceVerifyCache(String pageId, String json) {
        new PageCache(pageId).put("invoiceVerifyCache", json);
    }

    public static JSONObject getInvoiceSeqCache(String pageId) {
        String json = new PageCache(pageId).get("invoiceSeqCache");
        return StringUtils.isEmpty(json) ? new JSONObject() : JSON.parseObject(json);
    }

    /** 页面上行的流水号缓存 */
    public static void setInvoiceSeqCache(String pageId, String json) {
        new PageCache(pageId).put("invoiceSeqCache", json);
    }

    public static boolean canEditInvoice(JSONObject invoice) {
        return canEdit(invoice);
    }

    /**
     * 页面的销货清单（发票代码_号码 → 清单地址），无时为 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> getCacheSaleList(String pageId) {
        String json = new PageCache(pageId).get("saleListCache");
        // The parsed object is cast without a check; its list values are whatever JSON arrays were
        // stored.
        return StringUtils.isEmpty(json) ? null : (Map<String, List<String>>) (Map<?, ?>) JSON.parseObject(json);
    }

    public static void setCacheSaleList(String pageId, Map<String, List<String>> saleList) {
        // Passing null removes the entry rather than storing a null value.
        if (saleList == null) {
            new PageCache(pageId).remove("saleListCache");
        } else {
            new PageCache(pageId).put("saleListCache", JSON.toJSONString(saleList));
        }
    }

    /**
     * 记下发票的上传序号（流水号 → uploadSeq），再次加入页面时按原顺序排列
     */
    public static void cacheInvoiceSeqRelation(JSONArray invoices) {
        // Read, merge, write: existing entries are kept, and a serial number seen again takes the
        // new sequence; invoices without uploadSeq add nothing.
        String json = CacheHelper.get(SEQ_CACHE);
        JSONObject seqs = StringUtils.isEmpty(json) ? new JSONObject() : JSON.parseObject(json);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice.get("uploadSeq") != null) {
                seqs.put(invoice.getString("serialNo"), invoice.get("uploadSeq"));
            }
        }
        CacheHelper.put(SEQ_CACHE, seqs.toJSONString());
    }

    /**
     * 发票加入页面缓存：主表 mainIds、未查验发票（主表）uncheckIds 的发票做合规校验（verify）后，与 showInvoices 一并按流水号记入；
     * 返回页面缓存的全部发票（流水号 → 报文；按单签收改过后整体写回缓存）
     */
    public static JSONObject cacheInvoiceList(String pageId, Map<String, Object> customParam, List<Long> mainIds, List<Long> uncheckIds,
            JSONArray showInvoices, Boolean verify, Boolean keepSeq) {
        JSONArray all = new JSONArray();
        // A list holding only nulls counts as no main ids and is passed on as null.
        boolean hasMain = mainIds != null && mainIds.stream().anyMatch(id -> id != null);
        if (hasMain || uncheckIds != null && !uncheckIds.isEmpty()) {
            all.addAll(VerifyUtil.verifyByMainIds(customParam, hasMain ? mainIds : null, uncheckIds, Boolean.TRUE.equals(verify)));
        }
        if (showInvoices != null) {
            // Supplied invoices come after verified ones, so on a shared serial number they
            // replace the verified entry in the loop below.
            all.addAll(showInvoices);
        }
        String seqJson = CacheHelper.get(SEQ_CACHE);
        JSONObject seqs = StringUtils.isEmpty(seqJson) ? new JSONObject() : JSON.parseObject(seqJson);
        JSONObject cache = getInvoiceDataCache(pageId);
        cache = cache == null ? new JSONObject() : cache;
        for (int i = 0; i < all.size(); i++) {
            JSONObject invoice = all.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            // Entries without a serial number cannot be keyed and are dropped.
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            // With keepSeq, a missing uploadSeq is restored from the global cache, so re-added
            // invoices keep their earlier place.
            if (Boolean.TRUE.equals(keepSeq) && invoice.get("uploadSeq") == null && seqs.get(serialNo) != null) {
                invoice.put("uploadSeq", seqs.get(serialNo));
            }
            // 校验结果的类型为发票云类型，页面按收票云类型（基础资料 id）分卡片
            if (invoice.get("invoiceType") != null && InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")) == null) {
                invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            }
            // invoice_info is filled only when absent, from invoiceInfo or else an empty string.
            if (invoice.get("invoice_info") == null) {
                invoice.put("invoice_info", StringUtils.isEmpty(invoice.getString("invoiceInfo")) ? "" : invoice.getString("invoiceInfo"));
            }
            // An existing entry with the same serial number is replaced whole, not merged.
            cache.put(serialNo, invoice);
        }
        // The full merged map is written back and returned, including invoices cached by earlier
        // calls.
        setInvoiceDataCache(pageId, cache.toJSONString());
        return cache;
    }

    /**
     * 某类发票推给页面的发票表格 custom_invoice（表 &lt;pageId&gt;_customInvoice_&lt;类型&gt;），按上传序号排列
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices, Long invoiceType) {
        CustomControl control = plugin.getControl("custom_invoice");
        // A page without the control is left alone.
        if (control == null) {
            return;
        }
        JSONArray rows = new JSONArray();
        if (invoices != null) {
            for (Object value : invoices.values()) {
                JSONObject invoice = (JSONObject) value;
                boolean saleList = StringUtils.isNotEmpty(invoice.getString("attach_url"));
                // The sale-list type selects invoices that have an attach_url; any other type
                // selects invoices without one whose invoiceType equals it. A null invoiceType
                // selects nothing.
                if (typeofsalerlist.equals(invoiceType) ? saleList : !saleList && invoiceType != null && invoiceType.equals(invoice.getLong("invoiceType"))) {
                    rows.add(invoice);
                }
            }
        }
        // Rows are sorted by ascending uploadSeq; invoices without one count as 0 and come first.
        rows.sort((a, b) -> Long.compare(seq((JSONObject) a), seq((JSONObject) b)));
        JSONObject map = new JSONObject();
        map.put("operate", "updateData");
        // Each type has its own table id, pageId_customInvoice_ followed by the type.
        map.put("tableId", plugin.getView().getPageId() + "_customInvoice_" + invoiceType);
        map.put("data", rows);
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    private static long seq(JSONObject invoice) {
        Long seq = invoice.getLong("uploadSeq");
        return seq == null ? 0L : seq;
    }
}
