/*
 * Builds the toolbar of an invoice query list and decides which operations the current user may
 * run. addToolItems picks a default key list for the query type, reorders or hides keys using the
 * saved query configuration, turns the keys into toolbar items (some merged into drop-down
 * parents), then adds one control per group in list order. Permission checks ask
 * PermissionServiceHelper about the current user and org from RequestContext against the
 * "rim_invoice" entity. getItemName supplies localized labels and also filters configuration rows.
 * The instance members hold per-operation state, and their hook methods have empty bodies here.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 统一维护发票操作类
 *
 * 1、获取操作按钮对象
 * 2、提供有权限的判断
 * 3、提供操作方法
 *
 */
public class InvoiceOperateService {
    /**
     * Used only to log how many milliseconds addToolItems took.
     */
    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);
    /**
     * These string keys serve at once as toolbar item keys, drop-down item keys and operation
     * types; getItemName, getItemGroup and checkPermission all switch on the same values, so a new
     * key needs an entry in each to get a label or a permission check.
     */
    public static final String OPERATE_TYPE_EXPENSE = "add_expense";
    public static final String OPERATE_TYPE_VOUCH = "add_vouch";
    public static final String OPERATE_TYPE_EXPORT = "export";
    public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head";
    public static final String OPERATE_TYPE_SELECT = "deduction_select";
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";
    public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax";
    public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax";
    public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign";
    public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher";
    public static final String OPERATE_TYPE_DELETE = "delete_invoice";
    public static final String OPERATE_TYPE_CHANGE_ROG = "change_org";
    public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg";
    public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice";
    public static final String OPERATE_TYPE_DOWNLOAD_XML = "download_xml";
    public static final String OPERATE_IMPORT_ITEM = "item_import";
    public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";
    public static final String OPERATE_IMPORT_INVOICE = "import_invoice";
    public static final String OPERATE_IMPORT_RESULT = "import_result";
    public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";
    public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";
    public static final String OPERATE_TYPE_INVOICE_TAG = "invoice_tag";
    public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_SELECT = "deduct_login_select";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_BATCH_DEDUCT = "deduct_login_batch_deduct";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_DOWN_INVOICE = "deduct_login_down_invoice";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_READY_SELECT = "deduct_login_ready_select";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_GET_ASYNC_RESULT = "deduct_login_get_async_result";
    public static final String OPERATE_TYPE_EXCEL_SELECT = "excel_select";
    public static final String OPERATE_TYPE_EXCEL_SELECT_DOWN = "excel_select_upload";
    public static final String OPERATE_TYPE_EXCEL_SELECT_RESULT = "excel_select_result";
    public static final String OPERATE_TYPE_COLLECT_INVOICE = "collect_invoice";
    public static final String OPERATE_TYPE_RELAY_INVOICE = "relay_invoice";
    public static final String OPERATE_TYPE_DEL_PERSON_INVOICE = "delete_person_invoice";
    public static final String OPERATE_TYPE_CLASS_INVOICE = "class_invoice";
    public static final String OPERATE_TYPE_INVOICE_CHECK = "invoice_check";

    /**
     * Instance state for one operation; among the shown code only type is read, by
     * checkPermission().
     */
    protected AbstractFormPlugin plugin;
    protected String type;
    protected Long currentOrgId;
    protected Consumer<String> showResult;


    /**
     * Each list factory returns a new mutable list on every call, which getToolItemsDefault relies
     * on when it removes entries and appends "refresh" and "close" without changing the lists of
     * later calls.
     */
    protected static final List<String> OPERATE_LIST_TICKETPOOL() {
        List<String> list = new ArrayList<>(16);
        list.add(OPERATE_TYPE_DELETE);
        list.add(OPERATE_TYPE_EXPENSE);
        list.add(OPERATE_TYPE_VOUCH);
        list.add(OPERATE_TYPE_EXPORT);
        list.add(OPERATE_TYPE_CHANGE_ROG);
        list.add(OPERATE_TYPE_CHANGE_TAXROG);
        list.add(OPERATE_TYPE_DOWNLOAD);
        list.add(OPERATE_DOWNLOAD_TEMPLATE);
        list.add(OPERATE_IMPORT_RESULT);
        list.add(OPERATE_TYPE_INVOICE_SIGN);
        list.add(OPERATE_TYPE_INVOICE_UNSIGN);
        list.add(OPERATE_TYPE_INVOICE_DETAIL);
        list.add(OPERATE_TYPE_INVOICE_TAG);
        return list;
    }
    protected static final List<String> OPERATE_LIST_PERSON_TICKET() {
        List<String> list = new ArrayList<>(8);
        list.add(OPERATE_TYPE_COLLECT_INVOICE);
        list.add(OPERATE_TYPE_CLASS_INVOICE);
        list.add(OPERATE_TYPE_RELAY_INVOICE);
        list.add(OPERATE_TYPE_INVOICE_DETAIL);
        list.add(OPERATE_TYPE_INVOICE_CHECK);
        list.add(OPERATE_TYPE_DEL_PERSON_INVOICE);
        return list;
    }
    protected static final List<String> OPERATE_LIST_DEDUCTION() {
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_SELECT);
        list.add(OPERATE_TYPE_UNSELECT);
        list.add(OPERATE_TYPE_EXPORT);
        list.add(OPERATE_TYPE_EXCEL_SELECT);
        return list;
    }
    protected static final List<String> OPERATE_LIST_TAXDEDUCTION() {
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_TAX_SELECT);
        list.add(OPERATE_TYPE_TAX_UNSELECT);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    protected static final List<String> OPERATE_LIST_CURRENT_PERIOD() {
        List<String> list = new ArrayList<>(2);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }
    
    protected static final List<String> OPERATE_LIST_DEFAULT() {
        List<String> list = new ArrayList<>(1);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }


    /**
     * The hook methods below have empty bodies, so calling them on this class has no effect.
     */
    public void operate() {

    }

    public void operate(ListSelectedRow listSelectedRow) {

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    }

    public void afterUpload(UploadEvent evt) {

    }

    /**
     * Toolbar order follows the sorted key list: each key is mapped to its group, and the first
     * key of a group adds that group's control. For example, change_org then change_taxorg both
     * map to "item_org", so only one org drop-down control is added, at the position of
     * change_org. If the list is null, the toolbar is left unchanged.
     */
    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar) {
        long start = System.currentTimeMillis();
        List<String> items = getToolItems(queryType, invoiceType);
        if (items != null) {
            List<Map<String, Object>> itemConfigList = getToolItemsConfig(queryType, invoiceType);
            // The configuration is read before the items are built, so hidden keys never reach
            // createBarItemAp.
            items = sortTollItems(items, itemConfigList);
            Map<String, BarItemAp> itemApMap = createBarItemAp(queryType, invoiceType, items);
            List<Map<String, Object>> list = new ArrayList<>(items.size());
            Set<String> set = new HashSet<>();
            for (String item : items) {
                String group = getItemGroup(item);
                // The set makes each group add a control at most once. A missing map entry means
                // no item was built under that key, for example because permission was denied or
                // the sign button was rekeyed, and that key is skipped.
                if (group != null && set.add(group)) {
                    //如果存在子操作按钮，需要合并为父按钮
                    BarItemAp ap = itemApMap.get(group);
                    if (ap != null) {
                        list.add(ap.createControl());
                    }
                }
            }
            toolbar.addControls(list);
        }
        logger.info("addToolItems:" + (System.currentTimeMillis() - start));
    }

    /**
     * Builds toolbar items keyed by their own key, not by the operation key. Export is stored
     * straight into the result map; the other items are collected in a list and put into the map
     * at the end. The merged parents (import, org, sign) are appended after the loop, but their
     * final position is still decided by the key order in addToolItems.
     */
    private static Map<String, BarItemAp> createBarItemAp(String queryType, String invoiceType, List<String> items) {
        Map<String, BarItemAp> result = new HashMap<>(items.size());
        List<BarItemAp> list = new ArrayList<>(items.size());
        BarItemAp importItemAp = null;
        BarItemAp orgItemAp = null;
        BarItemAp signItemAp = null;
        int singBtnSize = 0;
        for (String item : items) {
            // createExportBarItemAp runs its own two-level permission check and may return null,
            // so export is never added to the shared list.
            if (OPERATE_TYPE_EXPORT.equals(item)) {
                //导出比较特殊
                BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType);
                if (exportItemAp != null) {
                    result.put(item, exportItemAp);
                }
                continue;
            }
            // Excel selection and invoice download are built as complete drop-down buttons and
            // added before the generic checkPermission(item) call below.
            if (OPERATE_TYPE_EXCEL_SELECT.equals(item)) {
                //excel勾选比较特殊
                BarItemAp exportItemAp = createExcelSelectBarItemAp(queryType, invoiceType);
                list.add(exportItemAp);
                continue;
            }
            // Both sub-keys feed the same importItemAp parent: the first key seen creates it under
            // its own key, and every key, the first included, also becomes a switch drop-down
            // entry.
            if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(item) || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(item)) {
                //导入清单
                if (importItemAp == null) {
                    importItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
                continue;
            }
            if (OPERATE_TYPE_DOWNLOAD.equals(item)) {
                BarItemAp downItemAp = createDownInvoiceFileBarItemAp(queryType, invoiceType);
                list.add(downItemAp);
                continue;
            }

            // Keys with no mapped permission item, such as refresh and close, pass because
            // checkPermission returns true for them.
            if (!checkPermission(item)) {
                continue;
            }
            //不是进项不显示发票明细
            if (OPERATE_TYPE_INVOICE_DETAIL.equals(item)
                    && !"0".equals(invoiceType)
                    && !Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType))
            ) {
                continue;
            }

            // The parent is keyed "item_org" (from getItemGroup) so that the group lookup in
            // addToolItems finds it; each org key adds one drop-down entry.
            if (OPERATE_TYPE_CHANGE_ROG.equals(item)
                    || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
                if (orgItemAp == null) {
                    orgItemAp = new BarItemAp();
                    orgItemAp.setKey(getItemGroup(item));
                    orgItemAp.setName(new LocaleString(ResManager.loadKDString("维护组织信息", "InvoiceOperateService_0", "imc-rim-formplugin", new Object[0]))
                    );
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                orgItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item)
                    || OPERATE_IMPORT_RESULT.equals(item)) {
                if (importItemAp == null) {
                    importItemAp = createBarItemAp(OPERATE_IMPORT_ITEM, OPERATE_IMPORT_INVOICE, new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));
                    importItemAp.setUploadable(true);
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item)
                    || OPERATE_TYPE_INVOICE_UNSIGN.equals(item)
            ) {
                // Sign and unsign share one button. The first key seen creates it under that key.
                // When the second arrives, the button is rekeyed to invoice_sign with unsign as a
                // drop-down entry. Trace: [invoice_unsign, invoice_sign] first gives key
                // invoice_unsign, then count 2 renames it to invoice_sign; in addToolItems the
                // unsign key then finds no map entry, so one control results.
                singBtnSize++;
                if (signItemAp == null) {
                    signItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                if (singBtnSize > 1) {
                    signItemAp.setKey(OPERATE_TYPE_INVOICE_SIGN);
                    signItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_INVOICE_SIGN)));
                    signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
                    DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN, getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    signItemAp.getDropdownItems().add(downItem);
                }
            } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
                list.add(createVouchItem());
            } else {
                // getOperationKey gives an operation key only to refresh and close. Other plain
                // items get "", which createBarItemAp skips, so they carry no operation key.
                list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
            }
        }
        if (importItemAp != null) {
            list.add(importItemAp);
        }
        if (orgItemAp != null) {
            list.add(orgItemAp);
        }
        if (signItemAp != null) {
            list.add(signItemAp);
        }
        // Later items with the same key overwrite earlier ones in the map.
        for (BarItemAp ap : list) {
            result.put(ap.getKey(), ap);
        }
        return result;
    }

    /**
     * With a non-empty configuration, shown keys come first in configuration order, then the
     * remaining default keys in default order. Keys the configuration hides are dropped. Example:
     * defaults [export, refresh, close] with configuration [close shown, export hidden] gives
     * [close, refresh]. Shown configuration keys are kept even if they are not among the defaults.
     */
    private static List<String> sortTollItems(List<String> items, List<Map<String, Object>> configItemList) {
        if (configItemList != null && !configItemList.isEmpty()) {
            List<String> newitems = new ArrayList<>(items.size());
            List<String> hideItmes = new ArrayList<>(items.size());

            for (Map<String, Object> entry : configItemList) {
                String itemKey = (String) entry.get("itemkey");
                if (Boolean.TRUE.equals(entry.get("show"))) {
                    newitems.add(itemKey);
                } else {
                    hideItmes.add(itemKey);
                }
            }
            for (String item : items) {
                if (!newitems.contains(item) && !hideItmes.contains(item)) {
                    newitems.add(item);
                }
            }
            return newitems;
        }
        return items;
    }

    /**
     * Currently just the hard-coded default list for the query type.
     */
    public static List<String> getToolItems(String queryType, String invoiceType) {
        return getToolItemsDefault(queryType, invoiceType);

    }

    /**
     * Reads the entry rows of published (billstatus "B") configurations of type "1" for this query
     * type, ordered by entry sequence. Rows without an item key are skipped. A blank configured
     * name falls back to getItemName, and a row still nameless (a key getItemName does not know)
     * is dropped. invoiceType is not used in the filter.
     */
    private static List<Map<String, Object>> getToolItemsConfig(String queryType, String invoiceType) {
        QFilter filter1 = new QFilter("configtype", "=", "1");
        QFilter filter2 = new QFilter("billstatus", "=", "B");
        QFilter filter3 = new QFilter("querytype", "=", queryType);

        DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config",
                "entryentity.itemkey as itemkey,entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq",
                new QFilter[]{filter1, filter2, filter3}, "entryentity.seq");
        List<Map<String, Object>> resultMap = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            String itemkey = obj.getString("itemkey");
            if (StringUtils.isNotEmpty(itemkey)) {
                String itemname = obj.getString("itemname");
                if (StringUtils.isEmpty(itemname)) {
                    itemname = getItemName(itemkey);
                }
                if (StringUtils.isEmpty(itemname)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(4);
                map.put("itemname", itemname);
                map.put("itemkey", itemkey);
                map.put("seq", obj.getInt("seq"));
                map.put("show", obj.getBoolean("show"));
                resultMap.add(map);
            }
        }
        return resultMap;
    }

    /**
     * Each known query type gets its own list, any other value (null included) gets the
     * export-only default, and "refresh" and "close" are always appended last.
     */
    private static List<String> getToolItemsDefault(String queryType, String invoiceType) {
        List<String> items = null;
        if ("ticket_pool".equals(queryType)) {
            items = OPERATE_LIST_TICKETPOOL();
        } else if ("person_ticket".equals(queryType)) {
            items = OPERATE_LIST_PERSON_TICKET();
        } else if ("deduction".equals(queryType)
                || "undeduction".equals(queryType)
                || "drawback".equals(queryType)
                || "readyselect_deduction".equals(queryType)
                || "readyselect_undeduction".equals(queryType)) {
            items = OPERATE_LIST_DEDUCTION();
            // The deduction list is shared by five query types, so removal happens on the fresh
            // copy only for drawback.
            if ("drawback".equals(queryType)) {
                //drawback 查询不提供引入清单勾选
                items.remove(OPERATE_TYPE_EXCEL_SELECT);
            }
        } else if ("taxdeduction".equals(queryType)
                || "readyselect_taxdeduction".equals(queryType)) {
            items = OPERATE_LIST_TAXDEDUCTION();
        } else if ("current_period".equals(queryType)) {
            items = OPERATE_LIST_CURRENT_PERIOD();
        } else {
            items = OPERATE_LIST_DEFAULT();
        }
        items.add("refresh");
        items.add("close");
        return items;
    }

    /**
     * The operation key is set only when non-empty, so passing null or "" leaves the item with no
     * operation key.
     */
    private static BarItemAp createBarItemAp(String item, String operationKey, LocaleString itemName) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(item);
        barItemAp.setName(itemName);
        if (StringUtils.isNotEmpty(operationKey)) {
            barItemAp.setOperationKey(operationKey);
        }
        return barItemAp;
    }

    /**
     * invoiceType is parsed as a number and mapped to an entity name. Only the four listed
     * entities get the header-only export option. The first permission item gives a full export
     * button (export_head as a drop-down entry when allowed, plus export_config). Failing that,
     * the second permission item gives a single button keyed export or export_head. With neither,
     * the result is null and no export item appears.
     */
    private static BarItemAp createExportBarItemAp(String queryType, String invoiceType) {
        String typeEntity = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
        Boolean hasItem = Boolean.FALSE;
        if ("rim_inv_ordinary".equals(typeEntity)
                || "rim_inv_special".equals(typeEntity)
                || "rim_inv_toll".equals(typeEntity)
                || "rim_inv_electric".equals(typeEntity)
        ) {
            hasItem = Boolean.TRUE;
        }

        // Both checks use the current request's user and org; getUserId() must hold a numeric
        // string or Long.parseLong throws.
        RequestContext request = RequestContext.get();
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(),
                "rim", "rim_invoice", "4730fc9f000004ae");
        if (checkPerm > 0) {
            //有导出权限
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
            if (hasItem) {
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD, getItemName(OPERATE_TYPE_EXPORT_HEAD), " ", " ", " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
            }
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
        checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(),
                "rim", "rim_invoice", "29ROM/MNM/2K");
        if (checkPerm > 0) {
            //有另一导出权限项
            String operkey = OPERATE_TYPE_EXPORT;
            if (hasItem) {
                operkey = OPERATE_TYPE_EXPORT_HEAD;
            }
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(operkey);
            exportItemAp.setOperationKey(operkey);
            exportItemAp.setName(new LocaleString(getItemName(operkey)));

            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
        return null;
    }

    /**
     * Always built, with no permission check: one uploadable button with operation style 1, plus
     * template download and result view as switch drop-down entries.
     */
    private static BarItemAp createExcelSelectBarItemAp(String queryType, String invoiceType) {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_EXCEL_SELECT);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXCEL_SELECT)));
        exportItemAp.setUploadable(true);
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_DOWN, getItemName(OPERATE_TYPE_EXCEL_SELECT_DOWN), " ", " ", " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        DropdownItem downItem2 = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_RESULT, getItemName(OPERATE_TYPE_EXCEL_SELECT_RESULT), " ", " ", " ");
        downItem2.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem2);
        return exportItemAp;
    }

    /**
     * Built without an operation key; the XML download is its only drop-down entry.
     */
    private static BarItemAp createDownInvoiceFileBarItemAp(String queryType, String invoiceType) {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_DOWNLOAD);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_DOWNLOAD)));
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_DOWNLOAD_XML, getItemName(OPERATE_TYPE_DOWNLOAD_XML), " ", " ", " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        return exportItemAp;
    }

    /**
     * Unlike the other drop-down entries, these voucher entries also pass their key as the fourth
     * constructor argument instead of " ".
     */
    private static BarItemAp createVouchItem() {
        BarItemAp orgItemAp = new BarItemAp();
        orgItemAp.setKey(OPERATE_TYPE_GENERATE_VOUCHER);
        orgItemAp.setName(new LocaleString(ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin", new Object[0])));
        orgItemAp.setOperationKey(OPERATE_TYPE_GENERATE_VOUCHER);

        DropdownItem downItem = new DropdownItem("previewvoucher", ResManager.loadKDString("预览凭证", "InvoiceOperateService_4", "imc-rim-formplugin", new Object[0]), " ", "previewvoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("tracevoucher", ResManager.loadKDString("联查凭证", "InvoiceOperateService_5", "imc-rim-formplugin", new Object[0]), " ", "tracevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("deletevoucher", ResManager.loadKDString("删除凭证", "InvoiceOperateService_6", "imc-rim-formplugin", new Object[0]), " ", "deletevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        return orgItemAp;
    }


    /**
     * Returns the localized label for a known key and "" for any other key. getToolItemsConfig
     * relies on that empty result to drop unknown configuration rows. A null key makes the string
     * switch throw NullPointerException.
     */
    public static String getItemName(String item) {
        switch (item) {
            case InvoiceOperateService.OPERATE_TYPE_EXPENSE:
                return ResManager.loadKDString("维护报销状态", "InvoiceOperateService_7", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_VOUCH:
                return ResManager.loadKDString("维护入账信息", "InvoiceOperateService_8", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_EXPORT:
                return ResManager.loadKDString("导出发票", "InvoiceOperateService_9", "imc-rim-formplugin", new Object[0]);
            //不含明细的导出
            case InvoiceOperateService.OPERATE_TYPE_EXPORT_HEAD:
                return ResManager.loadKDString("不含明细导出", "InvoiceOperateService_10", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_INVOICE_SIGN:
                return ResManager.loadKDString("发票签收", "InvoiceOperateService_11", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_INVOICE_UNSIGN:
                return ResManager.loadKDString("发票反签收", "InvoiceOperateService_12", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_DELETE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_CHANGE_ROG:
                return ResManager.loadKDString("核算组织", "InvoiceOperateService_14", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_CHANGE_TAXROG:
                return ResManager.loadKDString("税务组织", "InvoiceOperateService_15", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_GENERATE_VOUCHER:
                return ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_SELECT:
                return ResManager.loadKDString("发票勾选", "InvoiceOperateService_16", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_UNSELECT:
                return ResManager.loadKDString("撤销勾选", "InvoiceOperateService_17", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_TAX_SELECT:
                return ResManager.loadKDString("旅客运输税额抵扣", "InvoiceOperateService_18", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_TAX_UNSELECT:
                return ResManager.loadKDString("撤销旅客运输税额抵扣", "InvoiceOperateService_19", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_DOWNLOAD:
                return ResManager.loadKDString("发票下载", "InvoiceOperateService_20", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_DOWNLOAD_XML:
                return ResManager.loadKDString("下载数电票XML", "InvoiceOperateService_28", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_DOWNLOAD_TEMPLATE:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_IMPORT_INVOICE:
                return ResManager.loadKDString("引入发票", "InvoiceOperateService_22", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_IMPORT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_EXPORT_CONFIG:
                return ResManager.loadKDString("设置导出模板", "InvoiceOperateService_24", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_INVOICE_DETAIL:
                return ResManager.loadKDString("查看发票明细", "InvoiceOperateService_25", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_INVOICE_TAG:
                return ResManager.loadKDString("维护标注", "InvoiceOperateService_26", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT:
                return ResManager.loadKDString("引入清单勾选", "InvoiceOperateService_27", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT_DOWN:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin", new Object[0]);
            case InvoiceOperateService.OPERATE_TYPE_EXCEL_SELECT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_COLLECT_INVOICE:
                return ResManager.loadKDString("发票采集", "InvoiceOperateService_30", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RELAY_INVOICE:
                return ResManager.loadKDString("发票指派", "InvoiceOperateService_31", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_CHECK:
                return ResManager.loadKDString("发票查验", "InvoiceOperateService_33", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DEL_PERSON_INVOICE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_CLASS_INVOICE:
                return ResManager.loadKDString("维护标签", "InvoiceOperateService_32", "imc-rim-formplugin", new Object[0]);
            case "refresh":
                return ResManager.loadKDString("刷新", "InvoiceOperateService_1", "imc-rim-formplugin", new Object[0]);
            case "close":
                return ResManager.loadKDString("退出", "InvoiceOperateService_2", "imc-rim-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Maps both org keys to "item_org" and both import sub-keys to item_import; any other key is
     * its own group, so non-null input never yields null.
     */
    private static String getItemGroup(String item) {
        if (InvoiceOperateService.OPERATE_TYPE_CHANGE_ROG.equals(item)
                || InvoiceOperateService.OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
            return "item_org";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item)
                || OPERATE_IMPORT_RESULT.equals(item)) {
            return OPERATE_IMPORT_ITEM;
        }
        return item;
    }

    /**
     * Only refresh and close map to an operation key of the same name; every other key gets "".
     */
    private static String getOperationKey(String item) {
        switch (item) {
            case "refresh":
                return "refresh";
            case "close":
                return "close";
            default:
                return "";
        }
    }

    /**
     * Checks the permission for this instance's type; a null or unmapped type passes.
     */
    public boolean checkPermission() {
        return checkPermission(this.type);
    }

    /**
     * Maps an operation type to a permission item on "rim_invoice" for the current user and org. A
     * comma-separated item passes if any one part is granted; for example, export_head tries the
     * first item and then the second and stops at the first result above zero. Types with no
     * mapping (refresh, close, invoice_detail, invoice_tag, null) return true without any query.
     */
    public static boolean checkPermission(String type) {
        RequestContext request = RequestContext.get();
        String permItem = null;
        if (OPERATE_TYPE_EXPENSE.equals(type)) {
            permItem = "1VXP2FHHEP00";
        } else if (OPERATE_TYPE_DELETE.equals(type)) {
            permItem = "4715e1f1000000ac";
        } else if (OPERATE_TYPE_VOUCH.equals(type)) {
            permItem = "1VXP5307OTUT";
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
            permItem = "1VXP9=N6T3O6";
        } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
            permItem = "2633TNGWR5RK";
        } else if (OPERATE_TYPE_EXPORT.equals(type)) {
            permItem = "4730fc9f000004ae";
        } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
            permItem = "4730fc9f000004ae,29ROM/MNM/2K";
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type) || OPERATE_TYPE_CHANGE_ROG.equals(type)) {
            permItem = "1VXP/DD9OOIH";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(type) || OPERATE_IMPORT_RESULT.equals(type)) {
            permItem = "251PPI92VIL5";
        } else if (OPERATE_TYPE_DOWNLOAD.equals(type) || OPERATE_TYPE_DOWNLOAD_XML.equals(type)) {
            permItem = "23+Y3P5F6LEE";
        } else if (OPERATE_TYPE_SELECT.equals(type)) {
            permItem = "23/JY+G53AJ7";
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
            permItem = "/LRTO/JV2TYZ";
        } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
            permItem = "23/K1GA7A6R+";
        } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
            permItem = "1JF99PN24IWY";
        } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
            permItem = "23/K8T1S32++";
        } else if (OPERATE_TYPE_EXCEL_SELECT.equals(type)) {
            permItem = "3A9CRV=AEPBN";
        }

        if (permItem != null) {
            // The comma is looked for after the first character, so a value without one is checked
            // as a single item.
            if (permItem.indexOf(',') > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", per);
                    if (checkPerm > 0) {
                        return true;
                    }
                }
                return false;
            }
            int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", permItem);
            return checkPerm > 0;
        }

        return true;
    }

    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {

    }

}
